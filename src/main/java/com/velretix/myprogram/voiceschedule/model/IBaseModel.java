/*
 * Empty marker interface that model classes such as ScheduleModel implement.
 */
package com.velretix.myprogram.voiceschedule.model;

public interface IBaseModel {
}
