package kd.bos.entity;

public class FlexEntityType extends BasedataEntityType {
}
