/*
 * Builds an empty TemplateObject by reflection from a type code: 1 gives the scene class, 4 the
 * magazine class and 5 the font class, each through its no-argument constructor. Any other code
 * leaves the class name empty so Class.forName throws. That and any other reflection failure is
 * caught and returns null, so callers must check for null.
 */
package com.galnovio.wonderfie.template.object;

public final class TemplateObjectFactory {
    public static TemplateObject create(int type) {
        TemplateObject templateObject = null;
        try {
            String tempClassName = "";
            switch(type) {
                case 1:
                    tempClassName = TemplateObject.SCENE;
                    break;
                case 4:
                    tempClassName = TemplateObject.MAGAZINE;
                    break;
                case 5:
                    tempClassName = TemplateObject.FONT;
                    break;
                default:
                    break;
            }
            Class<?> targetClass = Class.forName(tempClassName);
            templateObject = (TemplateObject) targetClass.newInstance();
        } catch(Exception e) {
            e.printStackTrace();
            templateObject = null;
        }
        return templateObject;
    }

}
