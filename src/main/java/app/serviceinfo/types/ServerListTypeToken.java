package app.serviceinfo.types;

import com.quavatro.ingkee.serviceinfo.model.ServerModel;
import com.quavatro.ingkee.serviceinfo.model.ServiceInfoModel.GsonHolder.GsonSupplier;

import java.util.ArrayList;

/**
 * Type token for ArrayList<ServerModel>; the owner argument is not stored.
 */
public class ServerListTypeToken extends f.f.e.a0.a<ArrayList<ServerModel>> {

  public ServerListTypeToken(GsonSupplier owner) {
  }
}
