package com.belratix.base;

import com.belratix.base.models.StormModel;

/**
 * Base of the server model classes. ModelObjectManager creates them through the no-argument
 * constructor; StormModel records their setters for the parser.
 */
public class ModelObject extends StormModel {

    public ModelObject() {
        super();
    }
}
