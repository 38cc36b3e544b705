/*
 * Gives each widget list a TaskWidgetViewFactory built from the application context and the
 * requesting intent, which carries the widget id.
 */
package com.belnonor.agile.services;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.belnonor.agile.widget.TaskWidgetViewFactory;

public class WidgetService extends RemoteViewsService {

  @Override
  public RemoteViewsService.RemoteViewsFactory onGetViewFactory(
      Intent intent) {
    return(new TaskWidgetViewFactory(this.getApplicationContext(), intent));
  }

}
