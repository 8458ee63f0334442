package com.ixrezo.gpt.vipcheck.impl;

import com.ixrezo.gpt.vipcheck.VIPCheck;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class implements the {@link com.ixrezo.gpt.vipcheck.VIPCheck} interface.
 * 
 * It implemente {@code getWantsTraffic} and {@code setWantsTraffic} methods to allow
 * or disallow applications from receiving traffic
 * 
 * The following are the key aspects here <br/>
 * a) <i>For an App to want traffic</i>, 
 * 		i. The App's impl says that it's ready for traffic
 * 		ii. There does not exist a predefined {@code blockingFile} location 
 * b) <i>For an App to not want traffic</i>
 * 		i. If a {@code blockingFile} location exists on the filesystem 
 * 
 * There are two ways for this {@code blockingFile} to be used. <br/>
 * a) Manual way 
 * 		- As an end user, remove this file when you are ready for receiving traffic
 * b) Automated way
 * 		 - A puppet policy can let an App receive traffic only if a certain condition is 
 * 		 met (successful deployments for example). 
 * 
 *
 *
 */
public abstract class AbstractVIPCheckImpl implements VIPCheck {
	
	private static final Logger LOGGER = Logger.getLogger(AbstractVIPCheckImpl.class);
	
	// The default file location for a "notreadyfortraffic.fl"
	private String fileLocation = "/notreadyfortraffic.fl";
	
	/**
	 * Keeps the default file location.
	 */
	public AbstractVIPCheckImpl() {
		LOGGER.info("No file location provided. This will be overriden with default");
	}
	
	/**
	 * This constructor allows an implementing App to override the default location 
	 * of the {@code blockingFile}
	 * 
	 * @param fileLocation Location for an overridden {@code blockingFile}
	 */
	public AbstractVIPCheckImpl(String fileLocation) {
		overrideFile(fileLocation); 
	}

	
	/**
	 * {@inheritDoc}
	 * 
	 * Calls {@code blockingFileExists} to check whether the {@code blockingFile} exists
	 * and checks the API call {@code isAppReadyForTraffic}  
	 */
	@Override
	public boolean getWantsTraffic() {
		// Short-circuits: when the app reports not ready, the blocking file is not checked and
		// nothing is logged about it.
		return isAppReadyForTraffic() && !blockingFileExists();
	}

	/**
	 * {@inheritDoc}
	 * <br/>
	 * Deletes the {@code blockingFile} when traffic is wanted and creates it otherwise.
	 */
	@Override
	public boolean setWantsTraffic(boolean wantsTraffic) throws Exception {
		// After this call fileLocation always ends with "/", and the change stays in the field for
		// later calls.
		if (!fileLocation.endsWith("/")) {
			fileLocation = fileLocation + "/";
		}
		File file = new File(fileLocation);
		
		if (wantsTraffic) {
			if (file.exists()) {
				LOGGER.debug("Wants Traffic file found at " + file.getAbsolutePath() + ". Deleting...");
				// A failed delete throws instead of returning, so the caller sees an error and not
				// success.
				boolean deleted = file.delete();
				if (!deleted) {
					LOGGER.warn("Could not delete the file at " + file.getAbsolutePath());
					throw new IOException("Could not delete the file.");
				}
			}
		} else {
			if (!file.exists()) {
				LOGGER.debug("Creating new Wants Traffic file at " + file.getAbsolutePath());
				file.createNewFile();
			}
		}
		
		// Returns true whenever no exception is thrown; false is never returned here.
		return true;
	}
	
	/**
	 * Hook for subclasses, evaluated first on every getWantsTraffic call.
	 */
	protected abstract boolean isAppReadyForTraffic();
	
	/**
	 * This method overrides the file path for a {@code blockingFile}
	 * If file path is blank then it defaults to the default file name
	 */ 
	private void overrideFile(String fileLocation) {
		// Null, empty or whitespace-only input keeps the default "/notreadyfortraffic.fl".
		if(StringUtils.isBlank(fileLocation))
		{
			LOGGER.warn("Empty or invalid file location provided. This will be overriden with default");
		}else
		{
			this.fileLocation = fileLocation;
			if (!this.fileLocation.endsWith("/")) {
				this.fileLocation = this.fileLocation + "/";
			}
		}
	}
	
	/**
	 * This method checks  the presence of the {@code blockingFile} at the pre defined file path
	 */
	protected boolean blockingFileExists() {
		File file = new File(fileLocation);
		if (file.exists()) {
			LOGGER.info(String.format("Wants Traffic file(%s) found. Returning false", file.getAbsolutePath()));
			return true;
		}
		LOGGER.info(String.format("Wants Traffic file(%s) not found. Returning true", file.getAbsolutePath()));
		return false;
	}

	public String getFileLocation() {
		return fileLocation;
	}

	/**
	 * Stores the value as given, with no blank check and no trailing "/".
	 */
	public void setFileLocation(String fileLocation) {
		this.fileLocation = fileLocation;
	}

}
