package com.e3d.e3dplayer.bean;

/**
 * Payload of answers that carry no data.
 */
public class EmptyBean {
}
