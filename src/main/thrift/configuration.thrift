/**
 * Service configuration stored under /services/<path> in ZooKeeper, and one host instance of a
 * service stored as a child of that node.
 */
namespace java com.quadeno.up.zutils.configuration.types

struct TServiceConfiguration {
    1: string path,
    2: bool framed,
    3: i32 readTimeout,
    4: i32 connectTimeout,
    5: i32 maxWait,
    6: i32 maxConnections,
    7: i32 initialConnections,
    8: list<string> defaultHosts
}

struct TServiceInstance {
    1: string category,
    2: string type,
    3: string connectionString
}
