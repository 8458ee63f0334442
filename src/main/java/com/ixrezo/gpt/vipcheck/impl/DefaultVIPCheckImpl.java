package com.ixrezo.gpt.vipcheck.impl;

/**
 * This is the default implementation which doesnot hold a strict policy
 * or logic as to what is a VIP for an application. 
 * 
 * Strict policies could probably be implemented in the form of a rest client
 * call retrieving some status from aggregate monitoring services like NewRelic or Dynatrace,
 * BOSS services etc.... 
 *
 *
 */
public class DefaultVIPCheckImpl extends AbstractVIPCheckImpl {

	public DefaultVIPCheckImpl() {
		super();
	}
	
	public DefaultVIPCheckImpl(String fileLocation) {
		super(fileLocation);
	}

	/**
	 * {@code isAppReadyForTraffic}  returns true by default and 
	 * only dependent on the existence of {@code blockingFile}
	 */
	@Override
	public boolean getWantsTraffic() {
		// Since isAppReadyForTraffic is always true, the result is simply whether the blocking
		// file is absent.
		return isAppReadyForTraffic() && !blockingFileExists();
	}

	@Override
	protected boolean isAppReadyForTraffic() {
		return true;
	}

}
