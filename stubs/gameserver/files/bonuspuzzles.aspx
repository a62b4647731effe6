<!-- Stand-in for the game server (stubs/gameserver): invented placeholder data served as plain files for tests and local runs. -->
<volume nextUpdate="2030-01-01T00:00:00Z">
  <item id="cap.bonus.01" mask="1"><![CDATA[<puzzle width="6" height="6">
    <palette><color rgb="ffffff"/><color rgb="d03030"/><color rgb="3050c0"/><color rgb="2a8a3a"/></palette>
    <block color="0" id="0">0 0 1 0</block>
    <block color="1" id="1">2 0 3 0</block>
    <block color="0" id="2">4 0 5 0</block>
    <block color="0" id="3">0 1</block>
    <block color="1" id="4">1 1 2 1</block>
    <block color="1" id="5">3 1 4 1</block>
    <block color="0" id="6">5 1</block>
    <block color="1" id="7">0 2 1 2 2 2</block>
    <block color="1" id="8">3 2 4 2 5 2</block>
    <block color="2" id="9">0 3 1 3 2 3</block>
    <block color="2" id="10">3 3 4 3 5 3</block>
    <block color="2" id="11">0 4 1 4 2 4</block>
    <block color="2" id="12">3 4 4 4 5 4</block>
    <block color="2" id="13">0 5 1 5</block>
    <block color="3" id="14">2 5 3 5</block>
    <block color="2" id="15">4 5 5 5</block>
  </puzzle>]]></item>
  <item id="cap.bonus.02" mask="1"><![CDATA[<puzzle width="7" height="5">
    <palette><color rgb="ffffff"/><color rgb="e08a20"/><color rgb="6a3aa0"/><color rgb="303030"/></palette>
    <block color="0" id="0">0 0 1 0</block>
    <block color="3" id="1">2 0</block>
    <block color="1" id="2">3 0</block>
    <block color="0" id="3">4 0 5 0 6 0</block>
    <block color="0" id="4">0 1 1 1</block>
    <block color="3" id="5">2 1</block>
    <block color="1" id="6">3 1 4 1</block>
    <block color="0" id="7">5 1 6 1</block>
    <block color="0" id="8">0 2 1 2</block>
    <block color="3" id="9">2 2</block>
    <block color="1" id="10">3 2 4 2 5 2</block>
    <block color="0" id="11">6 2</block>
    <block color="2" id="12">0 3 1 3 2 3</block>
    <block color="2" id="13">3 3 4 3</block>
    <block color="2" id="14">5 3 6 3</block>
    <block color="3" id="15">0 4</block>
    <block color="2" id="16">1 4 2 4 3 4</block>
    <block color="2" id="17">4 4 5 4</block>
    <block color="3" id="18">6 4</block>
  </puzzle>]]></item>
</volume>
