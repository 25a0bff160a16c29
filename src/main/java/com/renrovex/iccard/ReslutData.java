/*
 * A public-field holder for a social security record (name, sex, birth, nation, card number) plus
 * an int result code.
 */
package com.renrovex.iccard;

public class ReslutData {
    /*!< socialSecurityNumber社会保险总结 */
    public String socialSecurityNumber;
    /*!< name */
    public String name;
    /*!< sex */
    public String sex;
    /*!< birth */
    public String birth;
    /*!< nation */
    public String nation;
    /*!< cardNumber */
    public String cardNumber;

    /*!< 结果 */
    public int result;
}
