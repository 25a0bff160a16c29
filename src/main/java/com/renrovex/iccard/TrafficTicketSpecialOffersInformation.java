/*
 * A public-field holder for a travel ticket offer: start and end dates and points, transportation,
 * and an int result code.
 */
package com.renrovex.iccard;

public class TrafficTicketSpecialOffersInformation {
    /*!< startDate */
    public String startDate;
    /*!< endPoint */
    public String endPoint;
    /*!< endData */
    public String endData;
    /*!< startPoint */
    public String startPoint;
    /*!< transportation */
    public String transportation;
    /*!< 传输数据 返回码 */
    public int result;
}
