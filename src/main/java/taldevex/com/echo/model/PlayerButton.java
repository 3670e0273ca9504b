package taldevex.com.echo.model;

/**
 * name() returns these identifiers exactly, so renaming one changes its string form.
 */
public enum PlayerButton {

    /**
     * Пуск
     */
    play,
    /**
     * Пауза
     */
    pause,
    /**
     * Назад
     */
    back,
    /**
     * Вперед
     */
    next,
    /**
     * Позвонить в студию
     */
    studio_call,
    /**
     * Написать смс в студию
     */
    studio_sms
}
