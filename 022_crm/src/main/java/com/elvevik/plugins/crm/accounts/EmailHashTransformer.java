/*
 * Replaces search values for the emailHash and domainHash columns with the SHA-512 hex digest of
 * the lowercased text, matching what CRMUserDatabase.updateUser stores. Other columns pass through
 * unchanged.
 */
package com.elvevik.plugins.crm.accounts;

import com.elvevik.api.template.SearchTransformer;

import org.apache.commons.codec.digest.DigestUtils;

public class EmailHashTransformer implements SearchTransformer {
	
	@Override
	public Object transform(String column, Object value) {
		
		if(!("emailHash".equals(column)) && !"domainHash".equals(column)) {
			return value;
		}
		
		var hash = DigestUtils.sha512Hex(((String)value).toLowerCase());
		
		return hash;
			
	}
	
}
