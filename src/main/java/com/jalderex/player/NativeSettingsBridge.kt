package com.jalderex.player

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.jalderex.player.data.ScreenStorage
import org.json.JSONObject

/**
 * Bridge JavaScript para a página de Configurações do Player conversar com o aparelho.
 */
class NativeSettingsBridge(private val context: Context, private val webView: WebView? = null) {

    private val storage by lazy { ScreenStorage(context) }

    /** Retorna o JSON de settings salvo no aparelho, ou "{}" se não houver. */
    @JavascriptInterface
    fun getSettings(): String {
        return storage.getPlayerSettingsJson() ?: "{}"
    }

    /** Salva o JSON de settings. Devolve true/false conforme deu certo ou não. */
    @JavascriptInterface
    fun saveSettings(settingsJson: String): Boolean {
        return try {
            storage.savePlayerSettingsJson(settingsJson)

            // Espelha os toggles essenciais em storage dedicado:
            val json = JSONObject(settingsJson)
            if (json.has("autoRestartOnBoot")) {
                storage.isAutoBootEnabled = json.getBoolean("autoRestartOnBoot")
            }
            if (json.has("forceRestartOnClose")) {
                storage.isForceRestartEnabled = json.getBoolean("forceRestartOnClose")
            }
            // O guardião (watchdog) do player também pode ser ligado/desligado por aqui,
            // e a mudança é aplicada na hora na MainActivity.
            if (json.has("watchdogEnabled")) {
                val enabled = json.getBoolean("watchdogEnabled")
                storage.isWatchdogEnabled = enabled
                if (context is MainActivity) context.runOnUiThread { context.updateWatchdog(enabled) }
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    // ----------------------------------------------------------------------------------
    // Guardião (watchdog)
    // ----------------------------------------------------------------------------------

    /** Ativa ou desativa o guardião e já aplica na MainActivity. */
    @JavascriptInterface
    fun setWatchdogEnabled(enabled: Boolean): Boolean {
        return try {
            storage.isWatchdogEnabled = enabled
            if (context is MainActivity) context.runOnUiThread { context.updateWatchdog(enabled) }
            true
        } catch (_: Exception) {
            false
        }
    }

    @JavascriptInterface
    fun isWatchdogEnabled(): Boolean = storage.isWatchdogEnabled

    // ----------------------------------------------------------------------------------
    // Configuração do servidor
    // ----------------------------------------------------------------------------------

    /**
     * Devolve a URL de servidor salva no aparelho. Vazio se nenhuma foi configurada.
     */
    @JavascriptInterface
    fun getServerUrl(): String {
        return storage.getServerUrlOverride() ?: ""
    }

    /**
     * Salva a URL do servidor e recarrega o app no novo endereço.
     * Passar vazio remove a URL salva.
     *
     * Aceita a URL “colada do navegador”, ex.: "https://painel.example/m/dashboard" ou
     * "https://painel.example/m/login" — recorta sufixos como "/player", "/m/login",
     * "/m/dashboard", "/m" e "/pair" para guardar só o endereço base
     * ("https://painel.example").
     */
    @JavascriptInterface
    fun setServerUrl(url: String): Boolean {
        return try {
            val clean = url.trim().trimEnd('/')
                .removeSuffix("/player")
                .removeSuffix("/m/login")
                .removeSuffix("/m/dashboard")
                .removeSuffix("/m")
                .removeSuffix("/pair")
            storage.setServerUrlOverride(clean)
            if (clean.isNotBlank()) {
                // Se a página atual é o painel (/m, fora do login), vai pro dashboard no
                // domínio novo; caso contrário, vai pro login.
                val currentPath = webView?.url?.let { currentUrl ->
                    when {
                        currentUrl.contains("/m/dashboard") -> "$clean/m/dashboard"
                        Uri.parse(currentUrl).path.orEmpty().let { it == "/m" || it.startsWith("/m/") } &&
                            !currentUrl.contains("/m/login") -> "$clean/m/dashboard"
                        else -> "$clean/m/login"
                    }
                } ?: "$clean/m/login"
                // Abre a página escolhida no novo servidor, na thread principal.
                Handler(Looper.getMainLooper()).post {
                    // Na MainActivity, recarrega via reloadFromBridge; senão, carrega
                    // direto na WebView.
                    if (context is MainActivity) {
                        context.reloadFromBridge(currentPath)
                    } else {
                        webView?.loadUrl(currentPath)
                    }
                }
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    /** Limpa o cache local de mídia (arquivos baixados pelo player). */
    @JavascriptInterface
    fun wipeCache(): Boolean {
        return try {
            getAllMediaCacheDirs(context).forEach { dir ->
                if (dir.exists()) dir.listFiles()?.forEach { f -> if (!f.isDirectory) f.delete() }
            }
            true
        } catch (_: Exception) {
            false
        }
    }
}
