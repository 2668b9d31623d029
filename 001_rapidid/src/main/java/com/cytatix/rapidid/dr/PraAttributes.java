package com.cytatix.rapidid.dr;

import com.cytatix.rapidid.bean.PraAttribute;

import java.util.ArrayList;
import java.util.List;

/**
 * The PRA attributes selected for the data review, kept in selected_pra_attributes.json in the
 * config folder. A new instance holds no attributes.
 */
public class PraAttributes {
	private List<PraAttribute> attributes = new ArrayList<PraAttribute>();

	public List<PraAttribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(List<PraAttribute> attributes) {
		this.attributes = attributes;
	}
}
