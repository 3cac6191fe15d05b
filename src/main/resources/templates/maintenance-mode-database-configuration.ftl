<#import "layout.ftl" as layout>
<@layout.page "Database configuration">
  <#if !mysqlDriverExists><p class="warning">The MySQL driver is not installed: choose PostgreSQL, or install the driver and restart.</p></#if>
  <p>These settings are saved to <code>${database.configurationFile!}</code>.</p>
  <form method="post" action="/maintenance-mode-database-configuration">
    <p>
      <label>Database type
        <select name="database.dbType">
          <option value="postgresql">PostgreSQL</option>
          <option value="mysql"<#if database.dbType! == "mysql"> selected</#if>>MySQL</option>
        </select>
      </label>
    </p>
    <@layout.field name="database.host" label="Host" value=database.host!/>
    <@layout.field name="database.port" label="Port" value=(database.port?c)!""/>
    <@layout.field name="database.database" label="Database" value=database.database!/>
    <@layout.field name="database.username" label="Username" value=database.username!/>
    <@layout.field name="database.password" label="Password" value=database.password!/>
    <p><label><input type="checkbox" name="database.ssl" value="true"<#if database.ssl> checked</#if>> Use SSL (MySQL)</label></p>
    <p>Superuser credentials, to create the database and its user. They are not saved.</p>
    <@layout.field name="rootUsername" label="Superuser" value=rootUsername!/>
    <@layout.field name="rootPassword" label="Superuser password" value="" type="password"/>
    <p><button type="submit">Submit</button></p>
  </form>
</@layout.page>
