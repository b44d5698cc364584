/*
 * Task entity plus a next-run timestamp; Lombok equality also compares the inherited entity
 * fields.
 */
package com.quameria.api.modules.system.vo;

import com.quameria.api.modules.system.entity.AsyncTask;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class AsyncTaskView extends AsyncTask {

    private long nextExecuteAt;
}
