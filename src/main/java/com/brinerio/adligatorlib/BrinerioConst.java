/*
 * Enumerations for log level, badge size and display corner used across the framework.
 */
package com.brinerio.adligatorlib;

/**
 * Global constants used in the framework.
 */
public class BrinerioConst
{
    public enum LogLevel
    {
        Debug(0),
        Verbose(1),
        Info(2),
        Warning(3),
        Error(4);

        private final int index;
        private LogLevel(int index) { this.index = index; }
        int getIndex() { return this.index; }
    }


    public enum BadgeSize
    {
        Big,
        Small
    }


    /**
     * BrinerioUnity picks corners by declaration position, so 0 is BottomLeft and 3 is TopRight.
     */
    public enum DisplayCorner
    {
        BottomLeft,
        BottomRight,
        TopLeft,
        TopRight
    };
}
