package com.ibm.team.filesystem.client.internal.rest;

import com.ibm.team.filesystem.client.FileSystemStatusException;

import org.eclipse.core.runtime.IStatus;

public class CommonUtil
{
	private CommonUtil()
	{
	}

	/**
	 * Lists the messages of the error statuses the exception carries, one a line, a multi-status
	 * before its children. Gives an empty string when the exception has no status or no errors.
	 */
	public static String getStatusErrors(FileSystemStatusException e)
	{
		StringBuilder buf = new StringBuilder();
		appendErrors(e.getStatus(), buf);
		return buf.toString();
	}

	private static void appendErrors(IStatus status, StringBuilder buf)
	{
		if (status == null)
			return;
		if (status.getSeverity() == IStatus.ERROR)
		{
			String message = status.getMessage();
			if (message != null && message.length() > 0)
			{
				if (buf.length() > 0)
					buf.append(System.lineSeparator());
				buf.append(message);
			}
		}
		if (status.isMultiStatus())
		{
			for (IStatus child : status.getChildren())
				appendErrors(child, buf);
		}
	}
}
