/*
 * Exercises the data source edit form through HostTry commands, with the sources-and-logs fixture
 * loaded again before each test. Saves are checked twice: in the transcript, and by querying
 * epbs_datasource for the stored app, account, connection URL and encrypted password. Reopening
 * the record in EDIT status checks that the form shows the credentials decrypted. The system
 * property epbs.aes.key decides whether a save can encrypt them at all.
 */
package kd.epm.epbs.formplugin.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;

class DataSourceEditPluginTest extends HostTry {
    @BeforeEach
    void data() {
        run("data datasources-and-logs.json");
    }

    @Test
    void newSourceGetsItsAppAndAccountAndKeepsCredentialsEncrypted() {
        run("enter epbs_datasource appId=eb", "set number DS09", "set name 新库", "set serveraddress h1", "set port 80",
                "set username admin", "set password secret");
        assertTrue(run("item toolbarap baritemsave").contains("closed"));
        DynamicObject row = QueryServiceHelper.queryOne("epbs_datasource", "id,appnum,accountnumber,dataconnect,username,password",
                new QFilter("number", "=", "DS09").toArray());
        assertEquals("eb", row.getString("appnum"));
        assertEquals("tenant", row.getString("accountnumber"));
        // The URL is built from the server address and the port, so h1 and 80 give exactly this
        // string.
        assertEquals("http://h1:80/bos-olap-webserver/services/httpolap", row.getString("dataconnect"));
        // The stored password carries the aes: prefix and no trace of the plain text. The form
        // opened again below still shows it as typed.
        assertTrue(row.getString("password").startsWith("aes:") && !row.getString("password").contains("secret"));
        String shown = run("enter epbs_datasource appId=eb status=EDIT pkId=" + row.getLong("id"), "show");
        assertTrue(shown.contains("username = admin") && shown.contains("password = secret"), shown);
    }

    @Test
    void withNoKeySetCredentialsAreNotSaved() {
        // clearProperty returns the previous key, which the finally block puts back so that later
        // tests can encrypt again.
        String key = System.clearProperty("epbs.aes.key");
        try {
            run("enter epbs_datasource appId=eb", "set number DS09", "set name 新库", "set serveraddress h1", "set port 80",
                    "set username admin", "set password secret");
            String saved = run("item toolbarap baritemsave");
            // Without a key, the save neither closes the form nor writes the row.
            assertTrue(!saved.contains("closed") && !QueryServiceHelper.exists("epbs_datasource", new QFilter("number", "=", "DS09").toArray()), saved);
        } finally {
            System.setProperty("epbs.aes.key", key);
        }
    }

    @Test
    void refusedSaveKeepsTheCredentialsAsTyped() {
        run("enter epbs_datasource appId=eb", "set number DS09", "set serveraddress h1", "set port 80", "set username admin", "set password secret");
        // The name was never set, so the save is refused with the required-name tip.
        assertTrue(run("item toolbarap baritemsave").contains("请填写“名称”。"));
        String shown = run("show");
        // After the refused save, the credential fields still hold the plain values that were
        // entered.
        assertTrue(shown.contains("username = admin") && shown.contains("password = secret"), shown);
    }

    @Test
    void sourceAModelReferencesIsLocked() {
        // The transcript line that lists every control disabled on a locked source.
        String locked = "disable [baritemsave, number, name, description, serveraddress, port, username, password]";
        assertTrue(run("enter epbs_datasource appId=cm status=EDIT pkId=30").contains(locked));
        assertTrue(run("enter epbs_datasource appId=cm status=EDIT pkId=32").contains(locked));
        // Once a source is locked, setting one of its disabled fields is refused by the form.
        assertEquals("[epbs_datasource] refused: port is disabled", run("set port 9"));
        // Source 31 opens with nothing disabled.
        assertTrue(!run("enter epbs_datasource appId=cm status=EDIT pkId=31").contains("disable"));
    }

    @Test
    void connectionTestReachesTheAddressGiven() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below. Every request gets
        // an empty 200 reply.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        run("enter epbs_datasource appId=eb", "set number DS09", "set name 新库", "set serveraddress 127.0.0.1", "set port " + port,
                "set username admin", "set password secret");
        // Testing the connection on the unsaved form gives the required-fields tip. The source is
        // therefore saved and reopened before a real connection test.
        assertEquals("[epbs_datasource] tip: 必录项不能为空。", run("click baritemtest"));
        run("item toolbarap baritemsave");
        long id = QueryServiceHelper.queryOne("epbs_datasource", "id", new QFilter("number", "=", "DS09").toArray()).getLong("id");
        run("enter epbs_datasource appId=eb status=EDIT pkId=" + id);
        assertEquals("[epbs_datasource] success: 连接成功。", run("click baritemtest"));
        // With the server stopped, the same button reports a failed connection.
        server.stop(0);
        assertEquals("[epbs_datasource] tip: 连接失败。", run("click baritemtest"));
    }
}
