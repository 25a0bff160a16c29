// Stand-in for CaptureStyle of the QR plug-in (com.google.zxing.client.android, served by no registry):
// the style of the live scanner's view-finder, which the CaptureActivity stand-in draws.
package com.google.zxing.client.android;

public class CaptureStyle {

    /** A value left null keeps the view-finder's default. */
    public static class QuickMarkFramAndMaskStyle {
        Boolean hide;
        Integer lineColor;
        Integer framColor;
        /** 0: the frame is a full rectangle; otherwise only its corners are drawn. */
        int borderStyle;

        /** Hides the scanning line. */
        public void setHide(Boolean hide) {
            this.hide = hide;
        }

        /** Colour of the scanning line. */
        public void setLineColor(Integer lineColor) {
            this.lineColor = lineColor;
        }

        public void setFramColor(Integer framColor) {
            this.framColor = framColor;
        }

        public void setBorderStyle(int borderStyle) {
            this.borderStyle = borderStyle;
        }
    }
}
