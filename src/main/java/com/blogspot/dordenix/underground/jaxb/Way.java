/*
 * Represents a route as a doubly linked chain of nodes, each holding a station, its line and, for
 * the hop to each neighbour, a travel time in seconds and whether that hop is a walking transfer.
 * A route is built by creating the first node from a station and calling addNext on the current
 * last node, which checks the station's line links, then its transfer links, and records the hop
 * data on both nodes. Whole-route queries walk back to the first node with getFirst and then
 * forward through next, so they can be called on any node. deepCopy, deleteLastWays and clearPrev
 * rebuild or cut the chain, while buildSms and findBorderPoints turn it into text or a map
 * rectangle.
 */
package com.blogspot.dordenix.underground.jaxb;

import android.content.res.Resources;

import com.blogspot.dordenix.underground.R;
import com.blogspot.dordenix.underground.commons.NewRouteBuilder;
import com.blogspot.dordenix.underground.commons.SubwaySearch;
import com.blogspot.dordenix.underground.exception.AlreadyInRouteException;
import com.blogspot.dordenix.underground.exception.NotLinkedException;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * Маршрут - цепь узлов со станциями
 */
public final class Way implements Serializable, Comparable<Way> {
	private static final long serialVersionUID = 6175555586581207808L;

	private final StationType station;
	private final LineType line;
	/**
	 * Hop data is mirrored: after linking, a node's prevGoTime and prevWalkTransit equal its
	 * predecessor's nextGoTime and nextWalkTransit, and null means there is no neighbour on that
	 * side.
	 */
	private Way previous = null;
	private Long prevGoTime = null;
	private Boolean prevWalkTransit = null;
	private Way next = null;
	private Long nextGoTime = null;
	private Boolean nextWalkTransit = null;

	/**
	 * Пустой узел без станции и линии.
	 */
	private Way() {
		station = null;
		line = null;
	}

	/**
	 * Используется для задания первой точки в маршруте.
	 * @param newStation точка для построения маршрута
	 * @param countries все страны
	 */
	public Way(StationType newStation, CountriesType countries) {
		this.station = newStation;
        this.line = SubwaySearch.findLineOfStation(this.station, countries);
	}

    /**
     * Используется для установки новой станции.
     */
    public Way(StationType newStation, LineType newLine) {
        this.station = newStation;
        this.line = newLine;
    }

    public Way(Way other) {
        // Copies only station and line; the new node starts unlinked, with no neighbours or hop
        // data.
        this.station = other.station;
        this.line = other.line;
    }

	public void clearPrev() {
        // Clears both sides of the link so the former predecessor no longer points here and
        // becomes the end of its chain.
        if (this.previous != null) {
            this.previous.next = null;
		    this.previous.nextGoTime = null;
		    this.previous.nextWalkTransit = null;
        }
		this.previous = null;
		this.prevGoTime = null;
		this.prevWalkTransit = null;
	}

	/**
	 * Установка станции в маршруте как следующей за текущей.
	 *
	 * Время перегона 157 означает, что его нужно вычислить по расстоянию между станциями.
	 *
	 * @param nextWay точка, которая становится следующей к текущей
	 * @throws AlreadyInRouteException метка уже используется в маршруте
	 * @throws NotLinkedException пытаемся добавить точку не привязанную к последней в маршруте
	 */
	public void addNext(Way nextWay) throws AlreadyInRouteException, NotLinkedException {
		// Only this node and its predecessors are searched, so calling addNext on the last node
		// checks the whole route.
		if (this.isAlreadyInRoute(nextWay)) {
			throw new AlreadyInRouteException("Station already present in route!");
		}
		final List<LinkType> lineLinks = this.station.getLinkedToStation();
		final List<LinkType> transLinks = this.station.getTransitionToStation();
		if (lineLinks != null) {
			// Line links take priority: the transfer search below runs only while nextWalkTransit
			// is still null, that is, when no line link matched.
			for (LinkType link : lineLinks) {
				if (nextWay.station.getId().equals(link.getLinkedTo())) {
					this.nextWalkTransit = false;
					this.nextGoTime = link.getTransitTimeSeconds();
                    // A stored time of 157 is replaced by an estimate: distance divided by the
                    // line's train speed, or by 13 when the line has none, raised to at least 61,
                    // then scaled by 1.3 or 1.15 for some station-id groups when the default speed
                    // was used. For 500 m with no line speed: 500 / 13 ≈ 38.5, raised to 61, and
                    // 61 × 1.3 = 79.3, stored as 79.
                    if (this.nextGoTime == 157L) {
                        //определяем расстояние от текущей к следующей
                        final double curDist = NewRouteBuilder.getDistanceMetresByGps(this.station.getGps(),
                                nextWay.station.getGps());
                        final boolean inMapSpeed;
                        if (this.line.getTrainSpeedMs() != null) {
                            inMapSpeed = true;
                        } else {
                            inMapSpeed = false;
                        }
                        final double avgTrainSpeed;
                        if (inMapSpeed) {
                            avgTrainSpeed = this.line.getTrainSpeedMs().intValue();
                        } else {
                            avgTrainSpeed = 13D;
                        }
                        Double time = curDist/avgTrainSpeed;
                        if (time < 61D) {
                            time = 61D;
                        }
                        //поправка времени для отдельных городов
                        if (!inMapSpeed) {
                            // The group is the station's numeric id divided by 10000 with integer
                            // division, so an id of 6040012 gives 604.
                            final long cityId = this.station.getId().getId()/10000L;
                            final boolean isSlowMetro;
                            if (cityId == 604L || cityId == -502L || cityId == -802L) {
                                isSlowMetro = true;
                            } else {
                                isSlowMetro = false;
                            }
                            if (isSlowMetro) {
                                time = time*1.3D;
                            }
                            final boolean gradSzd = (cityId == -803L || cityId == -804L);
                            if (gradSzd) {
                                time = time*1.15D;
                            }
                        }
                        // Writing the estimate back into the link means later routes over this
                        // link read the stored value and skip the estimate.
                        link.setTransitTimeSeconds(time.longValue());
                        this.nextGoTime = link.getTransitTimeSeconds();
                    }
					nextWay.prevWalkTransit = false;
					nextWay.prevGoTime = this.nextGoTime;
					break;
				}
			}
		}
		if (transLinks != null && this.nextWalkTransit == null) {
			//ищем ожидаемый пеший переход
			for (LinkType link : transLinks) {
				if (nextWay.getStation().getId().equals(link.getLinkedTo())) {
					this.nextWalkTransit = true;
					this.nextGoTime = link.getTransitTimeSeconds();
					nextWay.prevWalkTransit = true;
					nextWay.prevGoTime = this.nextGoTime;
					break;
				}
			}
		}
		// When neither search matched and no hop data was set before, the method throws before
		// attaching the next node.
		if (this.nextWalkTransit == null) {
			throw new NotLinkedException("Adding station not linked with last in route!");
		}
		this.next = nextWay;
		this.next.previous = this;
	}

	/**
	 * Проверка - есть ли введенная точка в маршруте
	 * @param testedWayPoint проверяемая на наличие в маршруте точка маршрута
	 * @return да - если в маршруте этот узел уже имеется
	 */
	private boolean isAlreadyInRoute(Way testedWayPoint) {
		Way current = this;
        boolean found;
		while (true) {
			//сначала проверяем, потом смещаемся к предыдущему (а если previous null - выходим, ибо кончились)
			if (current.getStation().getId().equals(testedWayPoint.getStation().getId())) {
                found = true;
                break;
            }
			current = current.getPrevious();
			if(current == null) {
                found = false;
                break;
            }
		}
        return found;
	}

	public Long getPrevGoTime() {
		return prevGoTime;
	}

	public Way getPrevious() {
		return previous;
	}

	public Boolean getPrevWalkTransit() {
		return prevWalkTransit;
	}

	public LineType getLine() {
		return line;
	}

	public StationType getStation() {
		return station;
	}

	public Way getNext() {
		return next;
	}

	public Long getNextGoTime() {
		return nextGoTime;
	}

	public Boolean getNextWalkTransit() {
		return nextWalkTransit;
	}

    /**
     * Отделяет <i>count</i> последних узлов цепи.
     * @param count количество удаляемых с конца маршрута станций
     * @return последний оставшийся в маршруте узел
     */
    public Way deleteLastWays(int count) {
        int i = 0;
        Way newLastWay = this;
        // Walks back at most count nodes, stopping early at the first node; with count 0 it cuts
        // right after the current node. For A-B-C-D called on D with 2, the result is B, and C
        // loses its link back to B.
        while (i < count) {
            if (newLastWay.previous != null) {
                newLastWay = newLastWay.previous;
                i++;
            } else {
                break;
            }
        }
        if (newLastWay.next != null) {
            newLastWay.next.previous = null;
        }
        newLastWay.next = null;
        newLastWay.nextGoTime = null;
        newLastWay.nextWalkTransit = null;
        return newLastWay;
    }
	/**
	 * Получение метки маршрута к самой последней точке
	 * @return последняя метка маршрута
	 */
	public Way getLast() {
		Way lastRoutePoint = this;
	  for(;;) {
		  if(lastRoutePoint.next != null) {
				lastRoutePoint = lastRoutePoint.next;
			} else {
				break;
			}
	  }
    return lastRoutePoint;
	}

    /**
     * Получение первой в маршруте метки
     */
    public Way getFirst() {
        Way firstRP = this;
        while (firstRP.previous != null) {
            firstRP = firstRP.previous;
        }
        return firstRP;
    }

    /**
     * Вычисление размера маршрута - при линейном маршруте длина списка =
     * размеру маршрута
     */
    public int getRouteSize() {
        // Counts nodes from the first one, so the result is at least 1 and the same whichever node
        // it is called on.
        int size = 1;
        Way firstRP = this.getFirst();
        while (firstRP.next != null) {
            firstRP = firstRP.next;
            size++;
        }
        return size;
    }

    /**
     * Вычисление итоговой длительности маршрута
     */
    public Long getRouteTimeSecs() {
        // Sums every node's nextGoTime; the last node has none, and hops added with addNextForce
        // add 0.
        Long time = 0L;
        Way firstRP = this.getFirst();
        if (firstRP.getNextGoTime() != null) {
            time += firstRP.getNextGoTime();
        }
        while (firstRP.next != null) {
            firstRP = firstRP.next;
            if (firstRP.getNextGoTime() != null) {
                time += firstRP.getNextGoTime();
            }
        }
        return time;
    }

    /**
     * Вычисление длительности маршрута до текущей станции
     */
    public Long getRouteTimeSecsToCurrent() {
        Long time = 0L;
        Way firstRP = this.getFirst();
        // Stops before this station. When the current station is the first, time is 0 and the
        // loop never runs; a null hop time counts as zero.
        if (firstRP.getNextGoTime() != null &&
                (!firstRP.getStation().getId().equals(this.getStation().getId()))) {
            time += firstRP.getNextGoTime();
        }
        // For A-B-C with hops of 60 and 90 seconds, called on C: 60 is added for A, the loop moves
        // to B and adds 90, then stops because B's next is C, giving 150.
        while (!firstRP.getStation().getId().equals(this.getStation().getId()) && firstRP.next != null &&
                (!firstRP.next.getStation().getId().equals(this.getStation().getId()))) {
            firstRP = firstRP.next;
            if (firstRP.getNextGoTime() != null) {
                time += firstRP.getNextGoTime();
            }
        }
        return time;
    }

    /**
     * @return количество пеших переходов в маршруте
     */
    public int getRouteTransitWalksCount() {
        Way firstRP = this.getFirst();
        int count = 0;
        // Counts hops rather than stations: each node whose hop to the next is a walking transfer
        // adds one.
        if (firstRP.getNextWalkTransit() != null && firstRP.getNextWalkTransit()) {
            count++;
        }
        while (firstRP.next != null) {
            firstRP = firstRP.next;
            if (firstRP.getNextWalkTransit() != null && firstRP.getNextWalkTransit()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Производит полное копирование маршрута.
     *
     * @return копия маршрута
     */
    public Way deepCopy(CountriesType countries) {
        // Only the station sequence is copied; lines are looked up again and hop times recomputed
        // by addNext, and the copy shares station objects with the original.
        final Way firstRP = this.getFirst();
        final Way newRWay = new Way(firstRP.getStation(), countries);
        Way curRouteComplect = firstRP;
        while (curRouteComplect.next != null) {
            curRouteComplect = curRouteComplect.next;
            try {
                // The checked exceptions become IllegalStateException, since a route that linked
                // once is expected to link again.
                newRWay.getLast().addNext(new Way(curRouteComplect.getStation(), countries));
            } catch (AlreadyInRouteException e) {
                // крайне странная ситуация - входные данные должны быть валидны
                throw new IllegalStateException(e);
            } catch (NotLinkedException e) {
                // крайне странная ситуация - входные данные должны быть валидны
                throw new IllegalStateException(e);
            }
        }
        return newRWay;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Way way = (Way)o;

        // Equality covers this node's line and station and, recursively, every following node, but
        // not earlier nodes or hop data; hashCode follows the same chain.
        if (line != null?!line.equals(way.line):way.line != null) return false;
        if (station != null?!station.equals(way.station):way.station != null) return false;
        //noinspection RedundantIfStatement
        if (next != null?!next.equals(way.next):way.next != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = station != null ? station.hashCode():0;
        result = 31 * result + (line != null? line.hashCode():0);
        result = 31 * result + (next != null? next.hashCode():0);
        return result;
    }

    /**
     * Сравнивает с другим маршрутом по времени. Сначала самый быстрый.
     */
    @Override
    public int compareTo(Way o) {
        // Orders by total route time, so sorting routes puts the fastest first; two nodes of the
        // same route compare as equal.
        return this.getRouteTimeSecs().compareTo(o.getRouteTimeSecs());
    }
    /**
     * Вычисляем расстояние маршрута.
     */
    public double getRouteDistanceMetres() {
        // Starts at the second node and adds the GPS distance from each node's predecessor, so a
        // single-station route gives 0.
        Way firstRP = this.getFirst().getNext();
        double dist = 0;
        while (true) {
            if (firstRP == null) break;
            final GpsPositionType coord1 = firstRP.getPrevious().getStation().getGps();
            final GpsPositionType coord2 = firstRP.getStation().getGps();
            final double curDist = NewRouteBuilder.getDistanceMetresByGps(coord1, coord2);
            dist += curDist;
            firstRP = firstRP.next;
        }
        return dist;
    }

    /**
     * Выстраивает СМС сообщение с маршрутом
     * @param res			ресурсы
     * @return				полученный СМС
     */
    public String buildSms(Resources res) {
        final StringBuilder sms = new StringBuilder(res.getString(R.string.send_route_email_msg1));
        Way firstRP = this.getFirst();
        // Step numbering starts at 2; the starting station and its line are written before the
        // loop without a number.
        int i = 2;
        sms.append(res.getString(R.string.send_route_email_msg2)).
                append(firstRP.getStation().getName().getName()).
                append('(').append(firstRP.getLine().getName().getName()).
                append(res.getString(R.string.send_route_email_msg3));
        while (true) {
            if (firstRP == null) break;
            // A node reached by train and left on foot gets a numbered line naming it, then each
            // walking transfer gets a numbered line naming the station and line it leads to. The
            // first node has no prevWalkTransit, so a walk from it skips the first kind of line.
            if (firstRP.nextWalkTransit != null && firstRP.nextWalkTransit && (
                    firstRP.prevWalkTransit != null && !(firstRP.prevWalkTransit))) {
                sms.append(i).append(res.getString(R.string.send_route_email_msg4)).
                        append(firstRP.getStation().getName().getName()).
                        append('\n');
                i++;
            }
            if (firstRP.nextWalkTransit != null && firstRP.nextWalkTransit) {
                sms.append(i).append(res.getString(R.string.send_route_email_msg5)).
                        append(firstRP.next.getStation().getName().getName()).
                        append('(').append(firstRP.next.getLine().getName().getName()).
                        append(res.getString(R.string.send_route_email_msg3));
                i++;
            }
            firstRP = firstRP.next;
        }
        // i still at 2 means no walking transfer was written, and the text names the last station
        // directly. For A-B by train, walk to C, train to D, the steps are 2 at B, 3 to C, 4 at D,
        // then 5 for the closing text.
        if (i == 2) {
            sms.append(res.getString(R.string.send_route_email_msg6)).
                    append(this.getLast().getStation().getName().getName()).
                    append('\n');
            sms.append(res.getString(R.string.send_route_email_msg7));
        } else {
            if (this.getLast().prevWalkTransit != null && !this.getLast().prevWalkTransit) {
                sms.append(i).append(res.getString(R.string.send_route_email_msg4)).
                        append(this.getLast().getStation().getName().getName()).
                        append('\n');
                i++;
            }
            sms.append(i).append(res.getString(R.string.send_route_email_msg8));
        }
        return sms.toString();
    }

    public void findBorderPoints(MapPositionType ap, MapPositionType bp) {
        Way firstRP = this.getFirst();
        // Minimum starts at 10000 and maximum at 0, and the box is written into the two given
        // objects: ap gets the smallest x and y, bp the largest. Stations at (100, 200) and (300,
        // 50) give ap (100, 50) and bp (300, 200).
        long minX = 10000;
        long minY = 10000;
        long maxX = 0;
        long maxY = 0;
        while (true) {
            if (firstRP == null) break;
            final MapPositionType pos = firstRP.getStation().getMap();
            if (pos.getX() < minX) {
                minX = pos.getX();
            }
            if (pos.getX() > maxX) {
                maxX = pos.getX();
            }
            if (pos.getY() < minY) {
                minY = pos.getY();
            }
            if (pos.getY() > maxY) {
                maxY = pos.getY();
            }
            firstRP = firstRP.next;
        }
        ap.setX(minX);
        ap.setY(minY);
        bp.setX(maxX);
        bp.setY(maxY);
    }

    /**
     * Производит перекрёстное добавление следующей точки без каких-либо проверок.
     * @param nextWay точка, которая становится следующей к текущей
     */
    public void addNextForce(Way nextWay) {
        // Links as a zero-time train hop, skipping the route and link checks, so this hop adds
        // nothing to getRouteTimeSecs or the walk count.
        this.nextWalkTransit = false;
        this.nextGoTime = 0L;
        this.next = nextWay;
        nextWay.prevWalkTransit = false;
        nextWay.prevGoTime = 0L;
        nextWay.previous = this;
    }
}
