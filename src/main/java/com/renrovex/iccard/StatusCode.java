/*
 * Integer status codes shared as interface constants: zero means success, and negative values mark
 * reader, card and protocol errors.
 */
package com.renrovex.iccard;

public interface StatusCode {

    /**
     * OK_DLL, JR_OK and IFD_OK are all 0, so a single comparison against zero covers every success
     * code.
     */
    public final static int OK_DLL = 0;			//成功
    public final static int JR_OK = 0;

    //Define The Readout error Codes Table
    public final static int IFD_ICC_TypeError = -1;
    public final static int IFD_ICC_NoExist = -2;
    public final static int IFD_ICC_NoPower = -3;
    public final static int IFD_ICC_NoResponse = -4;
    public final static int IFD_OK = 0;
    public final static int IFD_ConnectError = -11;
    public final static int IFD_UnConnected = -12;
    public final static int IFD_BadCommand = -13;
    public final static int IFD_ParameterError = -14;
    public final static int IFD_CheckSumError = -15;
    public final static int IFD_SendAgain = -40;

    //Define The Writecard error Codes Table
    public final static int IFD_TypeB_attrib_Error = -21;
    /**
     * The write-card group occupies -21 to -28, which overlaps neither of the other two groups.
     */
    public final static int IFD_TypeB_Find_Error = -22;
    public final static int IFD_M1_Auth_Error = -23;
    public final static int IFD_TypeA_RATS_Error = -24;
    public final static int IFD_TypeA_Select_Error = -25;
    public final static int IFD_TypeA_Anticoll_Error = -26;
    public final static int IFD_TypeA_MoreCard_Error = -27;
    public final static int IFD_TypeA_Find_Error = -28;

    //param type
    public final static int ERROR_HEAD = -11;
    /**
     * These values reuse the reader-error numbers. For example, ERROR_HEAD and IFD_ConnectError
     * are both -11, and ERROR_SEND and IFD_CheckSumError are both -15. A bare number therefore
     * cannot tell which group it came from.
     */
    public final static int ERROR_RECV = -12;
    public final static int ERROR_XOR = -13;
    public final static int ERROR_TAIL = -14;
    public final static int ERROR_SEND = -15;
    public final static int ERROR_PARAMENT = -16;
    public final static int ERROR_HANDLE = -17;
    public final static int ERROR_TIME = -18;
    public final static int ERROR_LEN = -19;

}
