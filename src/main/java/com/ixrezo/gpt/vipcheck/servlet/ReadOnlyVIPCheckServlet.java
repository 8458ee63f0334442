package com.ixrezo.gpt.vipcheck.servlet;

import com.ixrezo.gpt.vipcheck.VIPCheck;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet is exactly the same as the {@linkplain DefaultVIPCheckServlet} except that all
 * requests to change the status of getWantsTraffic will be returned as NOT SUPPORTED.
 * 
 *
 *
 */
public class ReadOnlyVIPCheckServlet extends DefaultVIPCheckServlet {

	private static final long serialVersionUID = 1L;
	
	/**
	 * These fields hide the parent's. The inherited init and doGet use the parent's vipCheck and
	 * fileLocation, not these.
	 */
	protected VIPCheck vipCheck;
	
	protected String fileLocation;
	
	/**
	 * Never calls setWantsTraffic, so the blocking file cannot be changed through this servlet.
	 * GET behaves as in the parent.
	 */
	@Override
	public void doPut(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		PrintWriter out = response.getWriter();
		out.print("NOT SUPPORTED");
	}
}
