/*
 * Lazily creates one shared MessageDialog and one shared DownLoadDialog, both built with the
 * common resource bundle, and returns the same instances to every caller.
 */
package kz.jalvatra.cabinet.gui;

import kz.jalvatra.cabinet.gui.util.GUITools;

public class GUIFabric {

    private static MessageDialog messageDialog;
    private static DownLoadDialog downLoadDialog;

    public static MessageDialog getMessageDialog() {
        if (messageDialog == null) {
            messageDialog = new MessageDialog(GUITools.getResourceBundle());
        }
        return messageDialog;
    }

    public static MessageDialog getErrorMessageDialog() {
        MessageDialog messageDialog = getMessageDialog();
        // Switches the shared dialog to the error type. Because the instance is shared, the type
        // stays set for later getMessageDialog callers.
        messageDialog.setMessageType(MessageDialog.ERROR_MESSAGE);
        return messageDialog;
    }

    public static DownLoadDialog getDownLoadDialog() {
        if (downLoadDialog == null) {
            downLoadDialog = new DownLoadDialog(GUITools.getResourceBundle());
        }
        return downLoadDialog;
    }
}
