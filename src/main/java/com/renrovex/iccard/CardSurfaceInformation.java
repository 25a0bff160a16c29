package com.renrovex.iccard;

/**
 * Holder for the printed card-face fields. result holds the read's return code.
 */
public class CardSurfaceInformation {
    /*!< 姓名 */
    public String name;
    /*!< 卡号 */
    public String rollNumber;
    /*!< 教育度和类型 */
    public String education;
    /*!< 出生日期 */
    public String birth;
    /*!< 日期毕业 */
    public String graduationDate;
    /*!< 发布日期 */
    public String issuerdate;
    /*!< 员工编号 */
    public String staffNumbers;
    /*!< 卡面信息 返回码 */
    public int result;
}
