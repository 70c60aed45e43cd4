/*
 * Reuses the library's barcode capture activity, unchanged, under this package's own class.
 */
package com.pellator.sahasatis;

import com.journeyapps.barcodescanner.CaptureActivity;

public final class BarcodeCaptureActivity extends CaptureActivity { }
