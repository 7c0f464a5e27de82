package panorama.render;

/**
 * The renderer's display modes. GlRenderer indexes its four models by ordinal, so the drawable
 * modes keep the slot order of createModels; MODEL_NONE_TYPE has no model and stays last.
 */
public enum DisplayMode {
    MODEL_PLANET_TYPE,
    MODEL_GLASS_TYPE,
    MODEL_BALL_TYPE,
    MODEL_DOME_TYPE,
    /**
     * Any new drawable mode goes before this one.
     */
    MODEL_NONE_TYPE
}
