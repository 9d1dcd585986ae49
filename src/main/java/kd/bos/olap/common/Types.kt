package kd.bos.olap.common

typealias string = String
