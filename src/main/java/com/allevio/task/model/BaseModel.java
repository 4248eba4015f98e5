package com.allevio.task.model;

/**
 * Base class for the task and checklist models.
 */

public class BaseModel {

}
