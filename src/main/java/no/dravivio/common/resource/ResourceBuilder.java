package no.dravivio.common.resource;

/**
 * Builds the object of a TagData, such as a menu or an Env.
 */
public interface ResourceBuilder {

   public Object build(TagData data);
}
