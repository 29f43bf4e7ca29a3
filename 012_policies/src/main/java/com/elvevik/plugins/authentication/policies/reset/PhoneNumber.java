/*
 * Stores one phone number as a UUID entity registered under the phoneNumber resource key and
 * bundle, with a single text field exposed through a getter and a setter.
 */
package com.elvevik.plugins.authentication.policies.reset;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

@ObjectDefinition(resourceKey = PhoneNumber.RESOURCE_KEY, type = ObjectType.OBJECT, bundle = "phoneNumber")
public class PhoneNumber extends AbstractUUIDEntity {

    private static final long serialVersionUID = 6346112438303017593L;
    public static final String RESOURCE_KEY = "phoneNumber";
    @Override
    public String getResourceKey() {
        
        return RESOURCE_KEY;
    }

    /**
     * A text field with no validator attached, so no format is checked here.
     */
    @ObjectField(type = FieldType.TEXT)
    private String phoneNumber;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
    
    
}
