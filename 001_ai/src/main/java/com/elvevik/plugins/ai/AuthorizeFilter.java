/*
 * Shows an action only when the object's draft value is the Boolean true; a missing or non-Boolean
 * value hides it.
 */
package com.elvevik.plugins.ai;

import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.template.ActionFilter;

public class AuthorizeFilter implements ActionFilter  {

    @Override
    public boolean showAction(AbstractObject object) {
        Object obj =  object.getValue("draft");
        if(obj instanceof Boolean) {
            return (Boolean)obj;
        }
        return false;
    }

}
