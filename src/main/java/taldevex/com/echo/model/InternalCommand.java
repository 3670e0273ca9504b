package taldevex.com.echo.model;

/**
 * name() and valueOf() use these identifiers exactly, so renaming a constant changes its string
 * form and breaks lookups by the old name.
 */
public enum InternalCommand {
    /**
     * Перейти на веб-страницу приложения
     */
    user_navigate_page,
    /**
     * Показать Interstitial (рекламный блок)
     */
    show_interstitial,
    /**
     * Скрыть сплэш-скрин
     */
    hide_splash,
    /**
     * Поделиться
     */
    share,
    /**
     * Открыть
     */
    open,
    /**
     * Показать Banner (рекламный блок)
     */
    show_banner,
    /**
     * Скрыть Banner (рекламный блок)
     */
    hide_banner,
    /**
     * Перезагрузить Banner (рекламный блок)
     */
    reload_banner,
    /**
     * Подписаться
     */
    subscribe_to_purchase,
    /**
     * Восстановить подписку
     */
    restore_purchase,
    /**
     * Открыть подписки
     */
    open_subscriptions,
    /**
     * Скачать настройки
     */
    download_settings

}
