/*
 * Mutable holder for a Nordic DfuServiceController. FotaManager creates it empty, and its public
 * field can then be set and read.
 */
package fota;

import no.nordicsemi.android.dfu.DfuServiceController;

public class DfuControllerHolder {
    public DfuServiceController controller;
}
