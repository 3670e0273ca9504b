// EchoPageBridge is injected by the native side after the page has loaded.
(function waitForBridge() {
    if (!window.EchoPageBridge) {
        setTimeout(waitForBridge, 100);
        return;
    }
    EchoPageBridge.registerHandler('user-did-press-back', function (data, respond) {
        respond({handle_native: true});
    });
    EchoPageBridge.callHandler('internal-command', {command: 'hide_splash'}, function () {});
})();
