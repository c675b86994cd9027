/*
 * Seven fixed display labels for order states, from order placed through to pickup failed.
 */
package com.jaldavo.express;

/**
 * 订单状态
 */
public interface OrderStatus {
    public static final String statusNames[] = {"下单成功", "已分派网点", "已分派快递员", "快递员取件中 ", "取件成功", "撤消订单", "揽件失败"};
}
