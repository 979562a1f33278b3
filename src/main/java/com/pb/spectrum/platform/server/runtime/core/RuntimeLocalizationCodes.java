package com.pb.spectrum.platform.server.runtime.core;

/**
 * Define string ID's for localization of codes emitted from within Spectrum.
 *
 * pb = Spectrum domain
 * auth = runtime module.
 *
 * To properly internationalize (i18n) Spectrum, we must use separate Locale separated Properties in our UI layer.
 * This may not be necessary all in the server layer.
 * Some cases must be handled in the server layer.
 *
 */
public interface RuntimeLocalizationCodes
{
    public static String ERROR_UNEXPECTED_ERROR = "pb.auth.unexpectedError";

}
