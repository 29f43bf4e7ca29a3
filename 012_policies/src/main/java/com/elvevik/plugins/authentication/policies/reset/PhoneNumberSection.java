/*
 * ObjectSection fixed to the phoneNumber bundle and name, with weight zero.
 */
package com.elvevik.plugins.authentication.policies.reset;

import com.elvevik.api.setup.ObjectSection;

public class PhoneNumberSection extends ObjectSection {

    public PhoneNumberSection() {
        super("phoneNumber", "phoneNumber", 0);
        
    }
}
