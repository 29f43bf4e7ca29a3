/*
 * Holds the administrator-editable settings for phone-call authentication, stored as a single
 * persisted object: the length of the generated code and the three messages spoken during the
 * call. The annotations give each field its input type, default value and validation, and place it
 * on the view named by RESOURCE_KEY. The provider loads this object each time it sends a code or
 * needs the code length.
 */
package com.elvevik.plugins.authentication.phone;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;

@ObjectDefinition(resourceKey = PhoneAuthenticationConfiguration.RESOURCE_KEY, type = ObjectType.SINGLETON)
@ObjectViewDefinition(value = PhoneAuthenticationConfiguration.RESOURCE_KEY, bundle = PhoneAuthenticationConfiguration.RESOURCE_KEY)
public class PhoneAuthenticationConfiguration extends SingletonUUIDEntity {

    private static final long serialVersionUID = 5117426625825818449L;

    public static final String RESOURCE_KEY = "phoneAuthentication";

    /**
     * Defaults to 6 digits, and the validator accepts only values from 4 to 16 inclusive, so an
     * administrator cannot save a code outside that range.
     */
    @ObjectField(type = FieldType.INTEGER, defaultValue = "6", view = PhoneAuthenticationConfiguration.RESOURCE_KEY)
    @Validator(type = ValidationType.RANGE, value = "4-16", i18n = "code.range")
    Integer codeLength;

    @ObjectField(type = FieldType.TEXT, defaultValue = "Hello!", view = PhoneAuthenticationConfiguration.RESOURCE_KEY)
    @Validator(type = ValidationType.LENGTH, value = "64")
    String helloMessage;

    /**
     * The default text carries a [code] token, while the provider passes the generated code to the
     * call provider as a separate argument next to this message; this longer message is capped at
     * 128 characters, twice the limit of the other two.
     */
    @ObjectField(type = FieldType.TEXT_AREA, defaultValue = "Your authentication code is [code]", view = PhoneAuthenticationConfiguration.RESOURCE_KEY)
    @Validator(type = ValidationType.LENGTH, value = "128")
    String repeatableMessage;

    @ObjectField(type = FieldType.TEXT, defaultValue = "Press any key to repeat the message, or hang up.", view = PhoneAuthenticationConfiguration.RESOURCE_KEY)
    @Validator(type = ValidationType.LENGTH, value = "64")
    String hangupMessage;

    public Integer getCodeLength() {
        return codeLength;
    }

    public void setCodeLength(Integer codeLength) {
        this.codeLength = codeLength;
    }

    public String getHelloMessage() {
        return helloMessage;
    }

    public void setHelloMessage(String helloMessage) {
        this.helloMessage = helloMessage;
    }

    public String getRepeatableMessage() {
        return repeatableMessage;
    }

    public void setRepeatableMessage(String repeatableMessage) {
        this.repeatableMessage = repeatableMessage;
    }

    public String getHangupMessage() {
        return hangupMessage;
    }

    public void setHangupMessage(String hangupMessage) {
        this.hangupMessage = hangupMessage;
    }

    /**
     * Returns the same key used in both class annotations, which ties the stored object to its
     * definition and its view.
     */
    @Override
    public String getResourceKey() {
        return RESOURCE_KEY;
    }

}
