package com.pelvevik.base.entity;

import java.io.Serializable;

/**
 * 实体对象接口
 *
 */
public interface IBean extends Serializable {

}
