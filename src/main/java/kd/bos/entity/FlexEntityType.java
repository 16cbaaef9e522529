package kd.bos.entity;

/**
 * Metadata of a flex (auxiliary property) entity (JSON kind "flex").
 */
public class FlexEntityType extends BasedataEntityType {
}
