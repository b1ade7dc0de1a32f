package stub.server;

// Stands for the server's list of a chain's centres (/api/installations/bychain), used for the
// passport pickers and the centre switch.

import org.json.JSONArray;
import org.json.JSONObject;

class InstallationHandler extends StubServer.Handler {

    @Override
    void register() {
        rest("GET", "/api/installations/bychain", c -> {
            int chainId = c.intParam("chainid", -1);
            JSONArray list = new JSONArray();
            for (Data.Centre centre : data().centres.values()) {
                if (chainId > 0 && centre.chainId == chainId && centre.active) {
                    list.put(new JSONObject().put("nomInstalacion", centre.name).put("idInstalacion", centre.id)
                            .put("region", centre.province));
                }
            }
            return StubServer.Reply.json(list);
        });
    }
}
