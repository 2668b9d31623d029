/*
 * Holds the counts an upload analysis reports so that Jackson can write them as JSON; every count
 * is an Integer with a plain getter and setter and no other logic.
 */
package com.cytatix.rapidid.upload;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * What an analysed upload holds and what importing it would drop from the database. Counts a
 * file type does not have stay null and are left out.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Analysis {
	/**
	 * Each count is an Integer rather than an int, so a count that is never set stays null and
	 * NON_NULL leaves it out of the JSON, while a count set to 0 is still written.
	 */
	private Integer numSitesInFile;
	private Integer numZonesInFile;
	private Integer numModulesInFile;
	/**
	 * The three ToDrop counts pair with the three InFile counts above, one for each of sites,
	 * zones and modules, and are set by whoever fills this object.
	 */
	private Integer numSitesToDrop;
	private Integer numZonesToDrop;
	private Integer numModulesToDrop;
	/**
	 * The two module-name counts form a separate pair and are only present for file types that
	 * carry module names.
	 */
	private Integer numModuleNamesInFile;
	private Integer numNewModuleNames;

	public Integer getNumSitesInFile() {
		return numSitesInFile;
	}

	public void setNumSitesInFile(Integer numSitesInFile) {
		this.numSitesInFile = numSitesInFile;
	}

	public Integer getNumZonesInFile() {
		return numZonesInFile;
	}

	public void setNumZonesInFile(Integer numZonesInFile) {
		this.numZonesInFile = numZonesInFile;
	}

	public Integer getNumModulesInFile() {
		return numModulesInFile;
	}

	public void setNumModulesInFile(Integer numModulesInFile) {
		this.numModulesInFile = numModulesInFile;
	}

	public Integer getNumSitesToDrop() {
		return numSitesToDrop;
	}

	public void setNumSitesToDrop(Integer numSitesToDrop) {
		this.numSitesToDrop = numSitesToDrop;
	}

	public Integer getNumZonesToDrop() {
		return numZonesToDrop;
	}

	public void setNumZonesToDrop(Integer numZonesToDrop) {
		this.numZonesToDrop = numZonesToDrop;
	}

	public Integer getNumModulesToDrop() {
		return numModulesToDrop;
	}

	public void setNumModulesToDrop(Integer numModulesToDrop) {
		this.numModulesToDrop = numModulesToDrop;
	}

	public Integer getNumModuleNamesInFile() {
		return numModuleNamesInFile;
	}

	public void setNumModuleNamesInFile(Integer numModuleNamesInFile) {
		this.numModuleNamesInFile = numModuleNamesInFile;
	}

	public Integer getNumNewModuleNames() {
		return numNewModuleNames;
	}

	public void setNumNewModuleNames(Integer numNewModuleNames) {
		this.numNewModuleNames = numNewModuleNames;
	}
}
