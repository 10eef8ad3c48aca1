package com.ibm.team.filesystem.client.internal.http.constants;

/**
 * The HTTP status codes this server and its clients use, each with its standard reason phrase.
 */
public enum ResponseCode
{
	SWITCHING_PROTOCOLS(101, "Switching Protocols"), //$NON-NLS-1$
	OK(200, "OK"), //$NON-NLS-1$
	NO_CONTENT(204, "No Content"), //$NON-NLS-1$
	NOT_MODIFIED(304, "Not Modified"), //$NON-NLS-1$
	BAD_REQUEST(400, "Bad Request"), //$NON-NLS-1$
	FORBIDDEN(403, "Forbidden"), //$NON-NLS-1$
	NOT_FOUND(404, "Not Found"), //$NON-NLS-1$
	UPGRADE_REQUIRED(426, "Upgrade Required"), //$NON-NLS-1$
	INTERNAL_SERVER_ERROR(500, "Internal Server Error"); //$NON-NLS-1$

	private final int code;
	private final String defaultText;

	private ResponseCode(int code, String defaultText)
	{
		this.code = code;
		this.defaultText = defaultText;
	}

	public int getCode()
	{
		return code;
	}

	/**
	 * The reason phrase written on the status line when no other is given.
	 */
	public String getDefaultText()
	{
		return defaultText;
	}
}
