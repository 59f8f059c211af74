package com.pelvevik.base.entity;

import java.io.Serializable;

/**
 * model 接口
 *
 */

public interface IModel extends Serializable {

}
