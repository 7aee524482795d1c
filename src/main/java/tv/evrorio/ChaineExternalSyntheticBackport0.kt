package tv.evrorio
