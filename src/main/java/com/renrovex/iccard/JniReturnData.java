package com.renrovex.iccard;

/**
 * Holder for data returned through native calls. Each string has its own int length field, which
 * this class does not keep in step with the string.
 */
public class JniReturnData {
    /*!< pcICInfo */
    public String pcICInfo;
    /*!< pcICInfoLen */
    public int pcICInfoLen;
    /*!< pcGAC3 */
    public String pchGAC3;
    /*!< pchGAC3Len */
    public int pchGAC3Len;
    /*!< pcD55 */
    public String pchD55;
    /*!< pchD55Len */
    public int pchD55Len;
    /*!< pcD60 */
    public String pchD60;
    /*!< pchD60Len */
    public int pchD60Len;
    /*!< receveData */
    public String receveData;
    /*!< receveDataLen */
    public int receveDataLen;

    //security module
    /*!< 第二磁道信息 */
    public String secondTrackinformation;
    /*!< 生效日期 */
    public String effectiveDate;
    /*!< IC卡号 */
    public String ICCardNumber;
    /*!< 文件选择 返回码 */
    public int result;
}
