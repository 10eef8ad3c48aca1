package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.ISandbox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IPath;

/**
 * Knows the sandboxes used by this process, one per root, and tells its listeners when one is
 * added or removed.
 */
public class SharingManager {

	/**
	 * Told about sandbox changes. Calls come on the thread that made the change, after the change,
	 * and without any lock of the manager held.
	 */
	public interface ISharingListener {
		public void sandboxAdded(ISandbox sandbox);

		public void sandboxRemoved(ISandbox sandbox);
	}

	private static final SharingManager instance = new SharingManager();

	/** Guarded by itself. */
	private final LinkedHashMap<IPath, ISandbox> sandboxes = new LinkedHashMap<IPath, ISandbox>();
	private final List<ISharingListener> listeners = new CopyOnWriteArrayList<ISharingListener>();

	private SharingManager() {
		// singleton
	}

	public static SharingManager getInstance() {
		return instance;
	}

	public void addListener(ISharingListener l) {
		listeners.add(l);
	}

	public void removeListener(ISharingListener l) {
		listeners.remove(l);
	}

	/**
	 * @return the known sandboxes, in the order they were added; a copy
	 */
	public Collection<ISandbox> getSandboxes() {
		synchronized (sandboxes) {
			return new ArrayList<ISandbox>(sandboxes.values());
		}
	}

	/**
	 * Makes a sandbox known. Nothing happens if one with the same root is known already.
	 * 
	 * @return true if the sandbox was added
	 */
	public boolean addSandbox(ISandbox sandbox) {
		synchronized (sandboxes) {
			if (sandboxes.containsKey(sandbox.getRoot())) {
				return false;
			}
			sandboxes.put(sandbox.getRoot(), sandbox);
		}
		for (ISharingListener l : listeners) {
			l.sandboxAdded(sandbox);
		}
		return true;
	}

	/**
	 * Forgets the sandbox with the root of the given one.
	 * 
	 * @return true if such a sandbox was known
	 */
	public boolean removeSandbox(ISandbox sandbox) {
		ISandbox removed;
		synchronized (sandboxes) {
			removed = sandboxes.remove(sandbox.getRoot());
		}
		if (removed == null) {
			return false;
		}
		for (ISharingListener l : listeners) {
			l.sandboxRemoved(removed);
		}
		return true;
	}
}
