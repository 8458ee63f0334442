package com.ixrezo.gpt.vipcheck;

/**
 * This Interface defines a contract for App Developers to implement. This defines whether an app should/should not
 * receive traffic at any given point of time. 
 *
 */
public interface VIPCheck {

	/**
	 * The App Developer should implement the logic for this method 
	 * to decide whether the app is ready to receive traffic.
	 * 
	 * Returning true means the traffic will be sent, whereas returning a false will 
	 * lead to a failed external health check which leads to traffic not being routed to the App 
	 * 
	 * @return Whether the app is ready for traffic. If this is false, then no traffic will be routed to the App 
	 */
	boolean getWantsTraffic();
	
	/**
	 * This method updates whether the app is ready for traffic. 
	 * 
	 * @param wantsTraffic Whether the app is ready for traffic (true = ready)
	 * @return Whether the update was successful
	 * @throws Exception Exception if any during the check
	 */
	boolean setWantsTraffic(boolean wantsTraffic) throws Exception;

}
