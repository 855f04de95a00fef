/*
 * Works out the fare for one order while it is being built. The lookup chain goes from the order
 * to its company, from the company to its area, and from the area to the area's price slots. The
 * constructor picks the first slot whose time window contains the order's start time, then
 * computes the starting fee, waiting fee and distance fee. It writes these fees and their sum back
 * to the order and saves it with update().
 */
package com.taltanix.daijia.driver.niuadaijia.app.utils;

import com.taltanix.daijia.driver.niuadaijia.app.data.AreaInfo;
import com.taltanix.daijia.driver.niuadaijia.app.data.CompanyInfo;
import com.taltanix.daijia.driver.niuadaijia.app.data.DistancePriceInfo;
import com.taltanix.daijia.driver.niuadaijia.app.data.OrderInfo;
import com.taltanix.daijia.driver.niuadaijia.app.data.PriceInfo;
import com.taltanix.daijia.driver.niuadaijia.app.except.DataNotExistsException;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 费用计算辅助类
 *
 */
public class CalculateUtils {
	/**
	 * 全城价格类
	 */
	private PriceInfo price;

	/**
	 * Every price slot for the area, in query order. selectPrice returns the first one that
	 * matches, so where windows overlap the earlier slot wins.
	 */
	private List<PriceInfo> prices;

	private AreaInfo area;

	private OrderInfo order;

	// 全程价格
	public double qbCost;

	// 等待价格
	public double waitCost;

	/**
	 * 构建计费类,收费信息
	 * @param orderID 订单ID
	 */
	public CalculateUtils(Long orderID) {
		//获取完整的order数据
		order = OrderInfo.findByID(orderID);
		// Each lookup needs the id from the previous record. A missing record aborts construction
		// with DataNotExistsException before any fee is written.
		if(order == null){
			DataNotExistsException data = new DataNotExistsException();
			data.setDetailMessage("订单信息不存在");
			throw data;
		}
		CompanyInfo company = CompanyInfo.findByID(order.companyID);
		if(company == null){
			DataNotExistsException data = new DataNotExistsException();
			data.setDetailMessage("公司信息不存在");
			throw data;
		}
		area = AreaInfo.findByID(company.areaID);
		if(area== null){
			DataNotExistsException data = new DataNotExistsException();
			data.setDetailMessage("区域信息不存在");
			throw data;
		}
		prices = PriceInfo.queryByAreaID(area.id);
		if(prices == null){
			DataNotExistsException data = new DataNotExistsException();
			data.setDetailMessage("收费信息不存在");
			throw data;
		}
		// 计算,获得收费信息
		price = selectPrice();
		// When no slot matches, price is null, so the starting and waiting fees are 0 and
		// calcuteDrive also returns 0, giving shouldCash 0.
		if (price != null) {
			qbCost = qbFee();
			waitCost  = calcuteWait();
		}else {
			qbCost = 0;
			waitCost = 0;
		}

		order.qbFee = qbCost;
		order.waitFee = waitCost;
		order.disFee = calcuteDrive(order.mileage);
		order.shouldCash =  order.qbFee + order.waitFee + order.disFee;
		order.update();
	}

	/**
	 * 选择合适的一组价格, 开始时间到当前时间
	 * 			再到开始时间.
	 * @return 计价信息
	 */
	private PriceInfo selectPrice() {  // 求得开始代驾时间,与所处多时段
		// The hour and minute are taken from outsetTime in milliseconds, using the default time
		// zone.
		Date outset_date = new Date(order.outsetTime);

		Calendar calendar = Calendar.getInstance(Locale.CHINESE);
		calendar.setTime(outset_date);

		int hourNow = calendar.get(Calendar.HOUR_OF_DAY);
		int minuteNow = calendar.get(Calendar.MINUTE);


		for (PriceInfo pri : prices) {
			boolean matched = false;  // 如果匹配上该时段
			int start_hour = pri.startHour;
			int start_minute = pri.startMinute;
			int end_hour = pri.endHour;
			int end_minute = pri.endMinute;
			// This window crosses midnight. For 22:00–06:00, 23:10 matches because the hour is
			// after the start, 06:00 matches because the end minute is inclusive, and 06:01 does
			// not match.
			if (start_hour > end_hour) {
				if (hourNow > start_hour) {
					matched = true;
				}else if (hourNow == start_hour) {
					if (minuteNow >= start_minute) {
						matched = true;
					} // 时段信息无效,直接跳过
				} else if (hourNow < start_hour) {
					if (hourNow < end_hour) {
						matched = true;
					} else if (hourNow == end_hour) {
						if (minuteNow <= end_minute) {
							matched = true;
						}
					} // 时段信息无效,直接跳过
				}
			} else if (start_hour == end_hour) {
				// When the start and end are the same minute, the slot matches at any time of day.
				if (start_minute == end_minute) {
					matched = true;
				} else if (start_minute < end_minute) {
					// This window lies inside one hour, and both ends count: for 08:10–08:40, both
					// 08:10 and 08:40 match.
					if (hourNow == start_hour) {
						if (minuteNow >= start_minute && minuteNow <= end_minute) {
							matched = true;
						} // 时段信息无效直接跳过
					}
				} // 时段信息无效直接跳过
			} else if (start_hour < end_hour) {
				// This is a same-day window. For 08:30–18:00, 08:29 fails, 08:30 passes the
				// start-minute check, 18:00 passes the end check and 18:01 fails.
				if (hourNow > start_hour) {
					if (hourNow < end_hour) {
						matched = true;
					} else if (hourNow == end_hour) {
						if (minuteNow <= end_minute) {
							matched = true;
						}
					} // 时段信息无效直接跳过
				}else if (hourNow == start_hour) {
					if (minuteNow >= start_minute) {
						if (hourNow < end_hour) {
							matched = true;
						} else if (hourNow == end_hour) {
							if (minuteNow <= end_minute) {
								matched = true;
							}
						} // 时段信息无效直接跳过
					}
				} // 时段信息无效直接跳过
			} // 信息无效,直接跳过
			if (matched) {
				return pri;
			}
		}
		return null;
	}

	/**
	 * 计算全城领
	 */
	private double qbFee() {
		// 服务时间不为0时收取该时段价格
		if (prices != null && prices.size() != 0) {
			// The slot's starting fee is charged only when serverTime is non-zero.
			if (0 != order.serverTime) {
				return price.cost;
			}
		}
		return 0;
	}

	/**
	 * 计算等待费
	 * @return 等待费
	 */
	private double calcuteWait() {
		if (order.waitedTime == 0 ) {
			return 0;
		}else if (order.waitedTime < 0) {
			return 0;
		} else {
			long wait_second = order.waitedTime;
			// 判断等待时间是否收费
			if (wait_second <= price.mfdhsj) {
				return 0;
			} else {
				wait_second -= price.mfdhsj;
			}

			long wcount = 0;
			if (price.dhsjUnit == 0) {
				return 0;
			} else {
				// Whole units are billed, and a leftover is rounded up only when it reaches
				// dhsjThresholdt. For example, waiting 700 with allowance 600, unit 60, threshold
				// 30 and cost 1 leaves 100, which is 1 unit plus 40; since 40 ≥ 30, the result is
				// 2 units, or 2.0.
				wcount = wait_second / price.dhsjUnit;
				long last = wait_second % price.dhsjUnit;
				if (last != 0) {
					if (last >= price.dhsjThresholdt) {
						wcount++;
					} // 如果大于了 则上浮
				}
			}

			return wcount * price.dhsjCost;
		}
	}

	/**
	 * 计算行驶费
	 * @param distance 行驶距离
	 * @return 行驶费
	 */
	public double calcuteDrive(double distance) {
		if (price != null) {
			double kdis = distance;
			// 计算过程
			// 首先判断是否在分段计费范围内
			List<DistancePriceInfo> fees = DistancePriceInfo.queryByPriceID(price.id);
			// The first tier whose range contains the distance returns its flat money. A tier
			// starting at 0 includes its lower bound and other tiers exclude it, so with tiers 0–5
			// and 5–10, a distance of 5 falls in the first tier.
			for (DistancePriceInfo fee : fees) {
				if (fee.startdistance > 0.0) {
					if (kdis > fee.startdistance) {
						if (kdis <= fee.distance) {
							return fee.money;
						}
					}
				}else {
					if (kdis >= fee.startdistance) {
						if (kdis <= fee.distance) {
							return fee.money;
						}
					}
				}
			}
			// 不在分段内,则按基本计费方式计尺距离费
			// 判断是否大于起步公里
			if (kdis <= price.qblc) {
				return 0;
			}

			// 减去起步公里
			kdis = kdis - price.qblc;
			long count = 0;
			if (price.djglUnit == 0) {
				return 0;
			} else {
				// Here % is the floating-point remainder. With qblc 10, unit 2, threshold 1 and a
				// distance of 13, 3 remains, giving count 1 and a leftover of 1, which is rounded
				// up to 2 units.
				count = (long)(kdis / price.djglUnit);
				double last = kdis % price.djglUnit;
				if (last != 0) {
					if (last >= price.djglThresholdt) {
						count++; // 上浮
					}
				}
			}
			double disFee = 0;
			if (fees != null && fees.size() > 0) {
				// The money of the last tier in query order is added as a base, so with that tier
				// at 20 and djglCost 3, the example above gives 20 + 6 = 26.
				disFee = fees.get(fees.size() - 1).money;
			}
			return disFee + count * price.djglCost;
		}
		return 0;
	}
}
