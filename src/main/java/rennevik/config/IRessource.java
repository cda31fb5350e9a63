/*
 * Builds resource objects from XML elements: parse checks the required id, name and size
 * attributes, resolves the distribution and its optional parameter, then picks the concrete class
 * by tag name.
 */
package rennevik.config;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

import rennevik.distribution.DistributionType;
import rennevik.ressources.File;

import org.w3c.dom.Element;

public interface IRessource extends Serializable{
	public final static String[] known_ressources = {"file"};

	public void reply(OutputStream output) throws IOException;
	public int getId();
	public Class<? extends IRessource> getType();
	
	/**
	 * All presence checks run before any number is parsed, so a missing attribute gives a
	 * ConfigException, while a malformed value still throws NumberFormatException from the parse
	 * calls.
	 */
	public static IRessource parse(Element e) {
		if(!e.hasAttribute("id"))
			throw new ConfigException("Ressource has no id (but it is required)");
		if(!e.hasAttribute("name"))
			throw new ConfigException("Ressource has no name (but it is required)");
		if(!e.hasAttribute("size"))
			throw new ConfigException("Ressource has no size (but it is required)");
		int id = Integer.parseInt(e.getAttribute("id"));
		String name = e.getAttribute("name");
		long size = Long.parseLong(e.getAttribute("size")); 
		DistributionType distribution;
		if(e.hasAttribute("distribution")) {
			distribution = DistributionType.parseString(e.getAttribute("distribution"));
		} else {
			distribution = DistributionType.DEFAULT();
		}
		Double distribution_parameter = null;
		if(distribution.getParameterRequired() && !e.hasAttribute("distribution_parameter"))
			throw new ConfigException("Distribution requires additional parameter");
		// The parameter is read only when the distribution requires or allows one; otherwise a
		// given value is ignored and stays null.
		if(e.hasAttribute("distribution_parameter") && (distribution.getParameterRequired() || distribution.getParameterOptional()))
			distribution_parameter = Double.parseDouble(e.getAttribute("distribution_parameter"));
		
		// Only the exact tag "file" yields a resource; "stream" and any other name throw after all
		// attributes have been validated.
		switch(e.getNodeName()) {
			case "file":
				// A null parameter selects the constructor without it.
				if(distribution_parameter == null)
					return new File(id, name, size, distribution);
				else
					return new File(id, name, size, distribution, distribution_parameter);
			case "stream":
				throw new ConfigException("Stream-Ressources are not implemented yet. Cannot parse this stream-tag");
			default:
				throw new ConfigException("Unknown ressource type");
		}
	}
}
