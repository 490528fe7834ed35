package com.alvitra.sdo.sys;

/**
 * Special type (! functional only !) that indicates
 * container (in case of arrays) by which map operation should
 * be applied. This is mainly for DOML purposes...
 */
public class Map {
}
