package com.ibm.team.filesystem.client.daemon;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Interface implemented by extension plugins which desire to perform some
 * initialization prior to the extension point itself being instantiated.
 * If this is being used then it must be specified in the initializer attribute
 * of the restservice element in the plugin.xml.
 */
public interface IRestServiceInitializer {
	/**
	 * Called prior to the class implementing the restservice being created.
	 * The plugin is encouraged to use elements from the the configuration element in
	 * order to determine the correct parameters to initialize itself.
	 * @param config The configuration element matching the extension being loaded
	 */
	public void initialize(final IConfigurationElement config);
}
