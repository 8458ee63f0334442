/*
 * Serves a traffic health check over HTTP. At startup, init reads JVM system properties that
 * locate a farm properties file. It takes the blocking file path from that file, or from
 * fileLocation, and stores a DefaultVIPCheckImpl in vipCheck. A GET answers TRUE or FALSE from
 * that object's getWantsTraffic. A PUT whose URI carries /wants-traffic/true or
 * /wants-traffic/false removes or creates the blocking file through setWantsTraffic. vipCheck is
 * set only in init, so both handlers rely on init having finished.
 */
package com.ixrezo.gpt.vipcheck.servlet;

import com.ixrezo.gpt.vipcheck.VIPCheck;
import com.ixrezo.gpt.vipcheck.impl.DefaultVIPCheckImpl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This servlet works with a specific implementation of the VIPCheck interface and responds to two requests:
 * 
 * GET request to the path /: invokes implementation's getWantsTraffic to obtain the presence of the external file and applicationReady information
 *  
 * PUT request to the path /wants-traffic/<status>: invokes implementation's setWantsTraffic to remove or create the external file
 * 
 *
 *
 */
public class DefaultVIPCheckServlet extends HttpServlet {

	/**
	 * generated serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * {@linkplain com.ixrezo.gpt.vipcheck.impl.AbstractVIPCheckImpl} instance to check whether the app 
	 * is ready for traffic
	 */
	protected VIPCheck vipCheck;
	
	/**
	 * Logger instance
	 */
	private static final Logger LOGGER = Logger.getLogger(DefaultVIPCheckServlet.class);
	
	/**
	 * Names of JVM system properties read in init. The first three are required; the last names a
	 * key inside the farm properties file rather than a path.
	 */
	private static final String COMMAND_LINE_OPTION_NAME_APP_ROOT = "app.root"; 
	private static final String COMMAND_LINE_OPTION_NAME_APP_FARM = "app.farm"; 
	private static final String COMMAND_LINE_OPTION_PROPERTIES_FILE_NAME = "vipcheck.propertyfile.name"; 
	private static final String COMMAND_LINE_OPTION_BLOCKING_FILE_LOCATION_KEY = "vipcheck.propertyfile.keys.blockingFilePath"; 
	
	/**
	 * Blocking file path
	 */
	protected String fileLocation;
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		LOGGER.info("Initializing vipcheck");
		super.init(config);
		String appConfigRoot = System.getProperty(COMMAND_LINE_OPTION_NAME_APP_ROOT);
		String appConfigFarm = System.getProperty(COMMAND_LINE_OPTION_NAME_APP_FARM);
		String propertiesFileName = System.getProperty(COMMAND_LINE_OPTION_PROPERTIES_FILE_NAME);
		String blockingFileLocationKey = System.getProperty(COMMAND_LINE_OPTION_BLOCKING_FILE_LOCATION_KEY);
		// A blank root, farm or file name stops startup with a ServletException that has no
		// message, so only the error log says which option was missing.
		if (StringUtils.isBlank(appConfigRoot)){
			LOGGER.error(String.format("command line option %s not supplied for VIP Check.", COMMAND_LINE_OPTION_NAME_APP_ROOT));
			throw new ServletException();
		}
		if (StringUtils.isBlank(appConfigFarm)){
			LOGGER.error(String.format("command line option %s not supplied for VIP Check.", COMMAND_LINE_OPTION_NAME_APP_FARM));
			throw new ServletException();
		}
		if (StringUtils.isBlank(propertiesFileName)){
			LOGGER.error(String.format("command line option %s not supplied for VIP Check.", COMMAND_LINE_OPTION_PROPERTIES_FILE_NAME));
			throw new ServletException();
		}
		
		if (StringUtils.isBlank(blockingFileLocationKey)){
			LOGGER.warn(String.format("command line option %s not supplied for VIP Check.", COMMAND_LINE_OPTION_BLOCKING_FILE_LOCATION_KEY));
		}
		// For example, app.root=/opt/cfg, app.farm=prod and vip.properties give
		// /opt/cfg/appconfig/farms/prod/vip.properties.
		String farmPropertyFile = String.format("%s/appconfig/farms/%s/%s", appConfigRoot, appConfigFarm, propertiesFileName);
		Properties farmProperties = new Properties();
		InputStream inputStream = null;
		try {
			LOGGER.info(String.format("Reading configuration from %s", farmPropertyFile));
			inputStream = new FileInputStream(farmPropertyFile);
			farmProperties.load(inputStream);
			// a missing key falls back to the default blocking file location
			String blockingFileLocation = blockingFileLocationKey == null ? null : farmProperties.getProperty(blockingFileLocationKey);
			// A non-empty fileLocation, set through setFileLocation before init runs, takes
			// precedence over the value from the properties file.
			if (!StringUtils.isEmpty(fileLocation)) {
				blockingFileLocation = fileLocation;
			}
			// When the path is empty, the implementation keeps its built-in default; otherwise its
			// constructor appends a trailing slash to the given path.
			if (StringUtils.isEmpty(blockingFileLocation)){
				LOGGER.warn(String.format("command line option %s not set, will use default Blocking File location", blockingFileLocationKey));
				vipCheck = new DefaultVIPCheckImpl();
			} else {
				LOGGER.info(String.format("Blocking file location=%s", blockingFileLocation));
				vipCheck = new DefaultVIPCheckImpl(blockingFileLocation);
			}
		} catch (Exception e) {
			// Any failure, such as a missing or unreadable properties file, is logged and rethrown
			// as a ServletException with the original message, so the servlet fails to initialize.
			LOGGER.error(e);
			throw new ServletException("Error in initializing VIP Check Servlet : " + e.getMessage());
		} finally {
			try {
				if (null != inputStream) {
					inputStream.close();
				}
			} catch (IOException e) {
				LOGGER.error(e);
			}
		}
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PrintWriter out = response.getWriter();
		
		// Any exception from the check is reported as FALSE, so an error keeps traffic away
		// instead of failing the request.
		try {
			if (vipCheck.getWantsTraffic()) {
				out.print("TRUE");
			} else {
				out.print("FALSE");
			}
		} catch (Exception e) {
			out.print("FALSE");
		}

	}

	public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PrintWriter out = response.getWriter();

		try {
			// The whole request URI is passed, so a prefix before /wants-traffic/ is accepted.
			// Errors become a FAILURE: line with the exception message rather than an HTTP error
			// status.
			applyChange(request.getRequestURI());
			out.print("SUCCESS");
		} catch (Exception e) {
			out.print("FAILURE:" + e.getMessage());
		}
	}
	
	public void applyChange(String requestPath) throws Exception {
		// find searches anywhere in the path, and the group takes only letters. So
		// /app/wants-traffic/TRUE yields TRUE, which is accepted case-insensitively and parsed as
		// true, while /wants-traffic/yes throws.
		Pattern uriPattern = Pattern.compile("/wants-traffic/([a-zA-Z]*)");
		Matcher matcher = uriPattern.matcher(requestPath);
		
		if (matcher.find() && matcher.group(1).matches("(?i)true|false")) {
			vipCheck.setWantsTraffic(Boolean.parseBoolean(matcher.group(1)));
		} else {
			throw new IOException("No indication provided");
		}
	}

	public String getFileLocation() {
		return fileLocation;
	}

	/**
	 * Affects the chosen blocking file only when called before init, which reads this field once.
	 */
	public void setFileLocation(String fileLocation) {
		this.fileLocation = fileLocation;
	}

}
