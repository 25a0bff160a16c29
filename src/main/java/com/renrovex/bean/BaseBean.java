package com.renrovex.bean;

import java.io.Serializable;

/**
 * 实体 顶级类
 */
public class BaseBean implements Serializable {
}
