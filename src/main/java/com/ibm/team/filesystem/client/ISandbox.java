package com.ibm.team.filesystem.client;

import org.eclipse.core.runtime.IPath;

/**
 * A sandbox: a directory tree on the local disk that this process works in.
 */
public interface ISandbox {

	/**
	 * @return the root directory of the sandbox
	 */
	public IPath getRoot();
}
