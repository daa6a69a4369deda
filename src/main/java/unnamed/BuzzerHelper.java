package unnamed;

import hdx.HdxUtil;

/**
 * Switches the HDX buzzer off again after an alarm.
 */
public final class BuzzerHelper {
    public static final Runnable STOP_TASK = () -> HdxUtil.buzzerControl(0);
}
