package com.renrovex.iccard;

/**
 * Plain holder for fields read from an ID document. result carries the return code of the read,
 * and no field is checked here.
 */
public class BasicPersonalIDInformation {
    /*!< 姓名 */
    public String name;
    /*!< 性别 */
    public String sex;
    /*!< 国籍 */
    public String nation;
    /*!< 出生日期 */
    public String birth;
    /*!< 籍贯 */
    public String hometown;
    /*!< HK,Macao和Taiwan的外出编码 */
    public String HK_Macao_Taiwan_OverseasOuterCode;
    /*!< ID卡号码 */
    public String idCardNumber;
    /*!< 姓名的拼音 */
    public String namePinyin;
    /*!< 证书的类型 */
    public String certificateType;
    /*!< 国家/地区的代码 */
    public String country;
    /* 学校的学生证号 */
    public String rollNumber;
    /* 学校的士兵证号 */
    public String educationCardIDNumber;
    /* 闽南文本类型的个人资料
     * length：ASKII:30; GBK:15
     */
    public String account;
    /* 港澳台居住证/通行证 返回码 */
    public int result;
}
