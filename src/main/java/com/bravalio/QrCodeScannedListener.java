package com.bravalio;

/**
 * Receives the codes that ObnotoOneShotPreviewCallback decodes, and tells it whether to keep
 * scanning.
 */
public interface QrCodeScannedListener {
    void codeScanned(String code);

    boolean isQrScanningStillOn();
}
