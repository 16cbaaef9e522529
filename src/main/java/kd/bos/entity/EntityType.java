package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Common base of the entity types read from metadata (MainEntityType and QueryEntityType).
 */
public class EntityType extends DynamicObjectType {
}
